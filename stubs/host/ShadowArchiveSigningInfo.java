/*
 * Robolectric host gap: Robolectric's SigningInfo shadow answers only the signers set on it. This
 * one falls back to the signing details that the framework's archive parser filled in.
 */
package host;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(SigningInfo.class)
public class ShadowArchiveSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  @Implementation @Override
  protected Signature[] getApkContentsSigners() {
    Signature[] set = super.getApkContentsSigners();
    if (set != null) return set;
    SigningDetails parsed = ReflectionHelpers.getField(real, "mSigningDetails");
    return parsed == null ? null : parsed.getSignatures();
  }
}
