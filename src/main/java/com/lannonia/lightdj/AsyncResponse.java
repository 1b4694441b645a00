/*
 * Callback that receives a finished background result as an untyped Object.
 */
package com.lannonia.lightdj;

interface AsyncResponse {
    void processFinish(Object output);
}
