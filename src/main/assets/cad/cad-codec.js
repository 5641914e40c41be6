// Placeholder: stands in for the CAD codec that the native library libzaldalix runs. The library
// is not available here, and its Robolectric stand-in (stubs/host ShadowNativeCad) ignores this file.
