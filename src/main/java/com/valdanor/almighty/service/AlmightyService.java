/*
 * Adds nothing beyond Parcelable, so every implementation must be parcelable.
 */
package com.valdanor.almighty.service;

import android.os.Parcelable;

public interface AlmightyService extends Parcelable {

}
