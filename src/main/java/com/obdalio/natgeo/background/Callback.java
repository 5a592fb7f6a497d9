/*
 * Callback contract through which a background load reports either a failure with an IOException
 * or a finished response.
 */
package com.obdalio.natgeo.background;

import android.telecom.Call;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Response;

import java.io.IOException;

public interface Callback {

  void onFailure(@NonNull Call call, @NonNull IOException e);

  void onResponse(@NonNull Call call, @NonNull Response response);
}
