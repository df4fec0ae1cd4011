package com.solletro.android.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.yalantis.ucrop.UCrop
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Maven Central's uCrop 2.2.0 builds UCropActivity on the old support library, which is not on this
 * class path, so naming the activity class fails. Under Robolectric the crop intent names it by
 * string instead; the rest of uCrop (options, result reading) runs as shipped.
 */
@Implements(UCrop::class, isInAndroidSdk = false)
class ShadowUCrop {
    @RealObject
    private lateinit var real: UCrop

    @Implementation
    fun getIntent(context: Context): Intent {
        val intent = ReflectionHelpers.getField<Intent>(real, "mCropIntent")
        val options = ReflectionHelpers.getField<Bundle>(real, "mCropOptionsBundle")
        return intent.setClassName(context, "com.yalantis.ucrop.UCropActivity").putExtras(options)
    }
}
