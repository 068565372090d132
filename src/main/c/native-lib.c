/*
 * native-lib: the backend addresses behind the app's native ...FromJNI() methods. They point at
 * the stand-in server (stubs/server), whose base address comes from the PARKINFO_SERVER setting
 * and defaults to this machine.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static jstring address(JNIEnv *env, const char *path) {
    const char *base = getenv("PARKINFO_SERVER");
    char url[512];
    snprintf(url, sizeof url, "%s/%s", base && *base ? base : "http://127.0.0.1:18080", path);
    return (*env)->NewStringUTF(env, url);
}

#define ADDRESS(cls, name, path) \
    JNIEXPORT jstring JNICALL Java_tw_dorranor_parkinfo_##cls##_##name##FromJNI(JNIEnv *env, jobject thiz) { \
        return address(env, path); \
    }
#define MAIN(name) ADDRESS(Activity_MainModule, name, #name)

MAIN(SendUseRate)
MAIN(KeywordToGetParking)
MAIN(GetRegion)
MAIN(GetParking)
MAIN(AppScore)
MAIN(GetNews)
MAIN(CheckVersion)
MAIN(GetLinks)
MAIN(ProblemReturn)
MAIN(GetFavoriteList)
MAIN(GetFavoriteInfo)
MAIN(GetFavoriteEdit)
MAIN(GetSetting)
MAIN(SendSetting)
MAIN(GetParkingEntrance)
MAIN(SendDeviceInfo)
MAIN(GetNotificationService)
/* A format string for String.format(fmt, fromLat, fromLng, toLat, toLng, language). */
ADDRESS(Activity_MainModule, GetGoogleDirections,
        "GetGoogleDirections?origin=%s,%s&destination=%s,%s&language=%s")
ADDRESS(MyApplication, SendUseRate, "SendUseRate")
ADDRESS(FirebaseMessaging, SendSetting, "SendSetting")
