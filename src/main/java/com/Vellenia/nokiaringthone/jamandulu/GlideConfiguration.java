package com.Vellenia.nokiaringthone.jamandulu;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Applies PREFER_ARGB_8888 to the builder passed in here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
