package com.ralravel.zaloads.constants;

import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad type travels between screens as the Serializable extra "AD_TYPE" and is read back with a
 * cast to the one AdConstants.AdType.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTypeExtraTest {

    @Test
    public void adTypeSurvivesTheIntentAsTheSameConstant() {
        for (AdConstants.AdType type : AdConstants.AdType.values()) {
            Intent intent = new Intent().putExtra("AD_TYPE", type);
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            Bundle extras = delivered.getExtras();
            extras.setClassLoader(AdConstants.AdType.class.getClassLoader());
            AdConstants.AdType read = (AdConstants.AdType) extras.getSerializable("AD_TYPE");

            assertSame(type, read);
        }
    }
}
