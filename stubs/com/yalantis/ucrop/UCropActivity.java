// Stands in for uCrop's UCropActivity: the class UCrop's intent names and its gesture constants; never started.
package com.yalantis.ucrop;

import androidx.appcompat.app.AppCompatActivity;

public class UCropActivity extends AppCompatActivity {
    public static final int NONE = 0;
    public static final int SCALE = 1;
}
