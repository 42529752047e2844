// Stand-in for apk-parser's AndroidManifest (not served): an APK's parsed manifest.
// App only holds it; nothing reads its members.
package com.jaredrummler.apkparser.model;

public class AndroidManifest {
}
