/*
 * Stand-in for Google Play services' Api (its play-services-base needs Google's services on the
 * device): names an API that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public class Api<O> {
}
