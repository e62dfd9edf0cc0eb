package com.mivorio.dev640835.app635264;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 gb) {
        gb.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
