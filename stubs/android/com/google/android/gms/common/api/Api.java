// Stand-in for Play services' Api (Play services are not here): the type the app names.
package com.google.android.gms.common.api;

public final class Api<O> {
}
