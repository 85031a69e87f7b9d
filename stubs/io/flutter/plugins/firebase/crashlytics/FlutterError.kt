// Stand-in for the Flutter Crashlytics plug-in's error: an exception with Flutter's message.
package io.flutter.plugins.firebase.crashlytics

class FlutterError(message: String) : Exception(message)
