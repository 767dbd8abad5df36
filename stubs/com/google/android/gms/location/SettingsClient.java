// Stand-in for fused location's SettingsClient (fused location needs the Play services app and
// can't run here): the location settings always satisfy the request.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.forResult(null);
    }
}
