package com.cyrabex.gametools;

/**
 * Define the permission result callback interface.
 */
interface PermissionResultListener{
    /**
     * Receives the outcome of a permission request; requestCode identifies which request it
     * answers.
     */
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
