// Stand-in for apk-parser's DexClass (not served): one class found in an APK's dex file.
// App only holds these; nothing reads their members.
package com.jaredrummler.apkparser.model;

public class DexClass {
}
