// Stand-in for Google Play services' DynamiteModule, as DynamiteModule$2 uses it, on a device
// without Google Play services: the local version is that of the module bundled with the app (its
// descriptors.<name>.ModuleDescriptor class), there is no remote one, and a module loads from the
// app's own context. It has no anonymous classes: their names would clash with DynamiteModule$2.
package com.google.android.gms.dynamite;

import android.content.Context;

public final class DynamiteModule {
    private final Context context;

    private DynamiteModule(Context context) {
        this.context = context;
    }

    public static class zza extends Exception {
        public zza(String message) {
            super(message);
        }
    }

    public interface zzb {
        interface zza {
            int zzA(Context context, String str);

            int zzb(Context context, String str, boolean z) throws DynamiteModule.zza;

            DynamiteModule zza(Context context, String str, int i) throws DynamiteModule.zza;
        }
    }

    public static int zzA(Context context, String str) {
        try {
            Class<?> descriptor = context.getClassLoader().loadClass("com.google.android.gms.dynamite.descriptors." + str + ".ModuleDescriptor");
            return descriptor.getDeclaredField("MODULE_VERSION").getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    public static int zzc(Context context, String str, boolean z) throws zza {
        throw new zza("Google Play services is not on this device: no remote module " + str + (z ? " (staging forced)" : ""));
    }

    public static DynamiteModule zzd(Context context, String str, int i) throws zza {
        int local = zzA(context, str);
        if (local == 0 || local < i) {
            throw new zza("Module " + str + " version " + i + " is not bundled (local version " + local + ")");
        }
        return new DynamiteModule(context);
    }
}
