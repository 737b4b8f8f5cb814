package net.mivorio.dev260045.app515452;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decodes images at full 32-bit colour instead of Glide's default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
