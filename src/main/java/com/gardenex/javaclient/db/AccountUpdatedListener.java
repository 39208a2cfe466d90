/*
 * Callback contract for changes to one stored account: updated with its new state, or deleted.
 */
package com.gardenex.javaclient.db;

import com.gardenex.javaclient.dto.EGardenexAccount;

public interface AccountUpdatedListener {

    void onAccountUpdated(EGardenexAccount account);

    void onAccountDeleted();
}
