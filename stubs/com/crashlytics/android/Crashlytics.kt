// Stand-in for Crashlytics, which no registry here serves: the kit handed to Fabric.with, sending nothing.
package com.crashlytics.android

/**
 * Has no members or supertype, unlike the Fabric Crashlytics kit.
 */
class Crashlytics
