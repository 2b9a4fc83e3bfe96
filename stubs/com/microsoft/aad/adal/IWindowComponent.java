// Stand-in for com.microsoft.aad.adal.IWindowComponent (ADAL, not served here): sign-in is not available.
package com.microsoft.aad.adal;

import android.content.Intent;

public interface IWindowComponent {
    void startActivityForResult(Intent intent, int requestCode);
}
