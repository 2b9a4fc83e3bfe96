// Stand-in for com.microsoft.aad.adal.PromptBehavior (ADAL, not served here): sign-in is not available.
package com.microsoft.aad.adal;

public enum PromptBehavior {
    Auto,
    Always
}
