package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

// Temporary stand-in for the Toasty library (replaced by the stubs-libs branch).
public class Toasty {
    public static Toast normal(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
