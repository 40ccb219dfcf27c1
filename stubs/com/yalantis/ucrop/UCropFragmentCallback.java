// Stands in for uCrop's UCropFragmentCallback, which the activity hosting UCropFragment implements.
package com.yalantis.ucrop;

public interface UCropFragmentCallback {
    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
