//file:noinspection module
module com.alravik.minisign {
    requires org.bouncycastle.provider;
    requires static org.jetbrains.annotations;
    requires static org.jspecify;
    requires static lombok;

    // Only the lib package is exported; Main and ExceptionCodes stay module-internal.
    exports com.alravik.minisign.lib;
}
