@file:JvmName("DeviceBindingErrorKt")

package win.nextbit.anynetgo.shared.devicebind

/**
 * What to do with the device key file: an absent file means a new key is generated;
 * a present one is preserved and the problem surfaced.
 */
fun identityReadAction(fileAbsent: Boolean): IdentityReadAction =
    if (fileAbsent) IdentityReadAction.GENERATE_NEW else IdentityReadAction.PRESERVE_AND_SURFACE
