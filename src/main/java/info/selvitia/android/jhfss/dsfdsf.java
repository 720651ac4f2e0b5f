package info.selvitia.android.jhfss;

import info.selvitia.android.nawrs.rxsem;

/**
 * The first screen when no account exists: the sign-in screen.
 */
public class dsfdsf extends rxsem {
}
