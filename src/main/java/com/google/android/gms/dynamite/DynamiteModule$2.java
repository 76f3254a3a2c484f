/*
 * Implements the nested zza interface by passing each call straight to a static DynamiteModule
 * method, keeping no state of its own.
 */
package com.google.android.gms.dynamite;

import android.content.Context;

// Forwards version lookups and module loading to the static helpers of DynamiteModule.
final class DynamiteModule$2 implements DynamiteModule.zzb.zza {
    @Override
    public int zzA(Context context, String str) {
        return DynamiteModule.zzA(context, str);
    }

    @Override
    public int zzb(Context context, String str, boolean z) throws DynamiteModule.zza {
        // The boolean flag goes through unchanged, and any DynamiteModule.zza thrown by zzc
        // reaches the caller.
        return DynamiteModule.zzc(context, str, z);
    }

    @Override
    public DynamiteModule zza(Context context, String str, int i) throws DynamiteModule.zza {
        return DynamiteModule.zzd(context, str, i);
    }
}
