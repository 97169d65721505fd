// Test app: not a View, though it has a setter of the same name.
package com.example.app;

import android.view.View;

public class Plain {
    View.OnClickListener listener;

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
