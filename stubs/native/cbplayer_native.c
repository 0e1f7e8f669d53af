/*
 * Stand-in for the cbplayer_native library that app.SecureNativeApi loads by JNI.
 * Each native request goes over plain HTTP to the panel whose base URL is the Java system
 * property cbplayer.panel.url, or else the environment variable CBPLAYER_PANEL_URL, and the
 * response body is returned as is. When no panel is set or it can't be reached, the body is
 * {"error":"..."}. It also stands in for the licence server, which always refuses: the app is
 * always blocked. Built by build/native.sh into libcbplayer_native.so.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DEFAULT_BLOCK_REASON "Licença não verificada: servidor de licenças indisponível"

static pthread_mutex_t block_lock = PTHREAD_MUTEX_INITIALIZER;
static char *block_reason = NULL;

typedef struct {
    char *data;
    size_t len, cap;
} buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

/* Java String -> malloc'd UTF-8 (String.getBytes("UTF-8")); NULL for a null string. */
static char *to_utf8(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        (*env)->ExceptionClear(env);
        return strdup("");
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    out[n] = 0;
    return out;
}

/* UTF-8 bytes -> Java String (new String(bytes, "UTF-8")), so any character survives. */
static jstring from_utf8(JNIEnv *env, const char *s, size_t n) {
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) n, (const jbyte *) s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, cls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Panel base URL: system property cbplayer.panel.url, else env CBPLAYER_PANEL_URL; malloc'd or NULL. */
static char *panel_url(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_prop = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get_prop,
                                                             (*env)->NewStringUTF(env, "cbplayer.panel.url"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = NULL;
    }
    char *url = to_utf8(env, value);
    if (url != NULL && *url) return url;
    free(url);
    const char *env_url = getenv("CBPLAYER_PANEL_URL");
    return env_url != NULL && *env_url ? strdup(env_url) : NULL;
}

/* Splits http://host[:port][/base] into its parts; returns 0 on success. */
static int parse_url(const char *url, char *host, size_t host_len, char *port, size_t port_len, char *base,
                     size_t base_len) {
    if (strncmp(url, "http://", 7) != 0) return -1;
    const char *p = url + 7;
    const char *slash = strchr(p, '/');
    size_t authority = slash ? (size_t) (slash - p) : strlen(p);
    if (authority == 0 || authority >= host_len) return -1;
    memcpy(host, p, authority);
    host[authority] = 0;
    snprintf(port, port_len, "80");
    char *colon = strrchr(host, ':');
    if (colon != NULL && strchr(host, ']') < colon) {
        *colon = 0;
        snprintf(port, port_len, "%s", colon + 1);
    }
    if (host[0] == '[') {
        memmove(host, host + 1, strlen(host));
        host[strcspn(host, "]")] = 0;
    }
    snprintf(base, base_len, "%s", slash ? slash : "");
    size_t bl = strlen(base);
    while (bl > 0 && base[bl - 1] == '/') base[--bl] = 0;
    return 0;
}

static void add_query(buf_t *b, const char *name, const char *value) {
    static const char hex[] = "0123456789ABCDEF";
    buf_str(b, strchr(b->data, '?') ? "&" : "?");
    buf_str(b, name);
    buf_str(b, "=");
    for (const unsigned char *c = (const unsigned char *) (value ? value : ""); *c; c++) {
        if ((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9') || strchr("-._~", *c)) {
            buf_add(b, (const char *) c, 1);
        } else {
            char esc[3] = {'%', hex[*c >> 4], hex[*c & 15]};
            buf_add(b, esc, 3);
        }
    }
}

static jstring error_body(JNIEnv *env, const char *code) {
    char body[128];
    snprintf(body, sizeof body, "{\"error\":\"%s\"}", code);
    return from_utf8(env, body, strlen(body));
}

/*
 * Sends method path (already holding its query) with an optional JSON body to the panel and
 * returns the response body whatever the status.
 */
static jstring panel_request(JNIEnv *env, const char *method, const char *path, const char *body) {
    char *url = panel_url(env);
    if (url == NULL) return error_body(env, "panel_not_configured");
    char host[256], port[16], base[512];
    int bad = parse_url(url, host, sizeof host, port, sizeof port, base, sizeof base);
    free(url);
    if (bad) return error_body(env, "panel_url_invalid");

    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return error_body(env, "panel_unreachable");
    int fd = -1;
    for (struct addrinfo *ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        struct timeval tv = {15, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0) return error_body(env, "panel_unreachable");

    /* HTTP/1.0 with Connection: close, so the body is whatever comes before the server closes. */
    buf_t req = {0};
    char line[1024];
    size_t body_len = body ? strlen(body) : 0;
    snprintf(line, sizeof line, "%s %s%s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\nAccept: application/json\r\n",
             method, base, path, host, port);
    buf_str(&req, line);
    if (body != NULL) {
        snprintf(line, sizeof line, "Content-Type: application/json; charset=utf-8\r\nContent-Length: %zu\r\n", body_len);
        buf_str(&req, line);
    }
    buf_str(&req, "\r\n");
    if (body != NULL) buf_add(&req, body, body_len);
    size_t sent = 0;
    while (sent < req.len) {
        ssize_t n = send(fd, req.data + sent, req.len - sent, MSG_NOSIGNAL);
        if (n <= 0) break;
        sent += (size_t) n;
    }
    int send_failed = sent < req.len;
    free(req.data);
    buf_t resp = {0};
    char chunk[8192];
    ssize_t n;
    while (!send_failed && (n = recv(fd, chunk, sizeof chunk, 0)) > 0) buf_add(&resp, chunk, (size_t) n);
    close(fd);
    char *start = resp.data ? strstr(resp.data, "\r\n\r\n") : NULL;
    if (send_failed || start == NULL) {
        free(resp.data);
        return error_body(env, "panel_no_response");
    }
    start += 4;
    jstring out = from_utf8(env, start, resp.len - (size_t) (start - resp.data));
    free(resp.data);
    return out;
}

/* Builds path?name=value... from Java strings and sends it. */
static jstring query_request(JNIEnv *env, const char *method, const char *path, int count, const char **names,
                             jstring *values, const char *body) {
    buf_t p = {0};
    buf_str(&p, path);
    for (int i = 0; i < count; i++) {
        char *v = to_utf8(env, values[i]);
        add_query(&p, names[i], v);
        free(v);
    }
    jstring out = panel_request(env, method, p.data, body);
    free(p.data);
    return out;
}

/* Sends a Java string (JSON) as the body of a POST. */
static jstring json_request(JNIEnv *env, const char *path, jstring json) {
    char *body = to_utf8(env, json);
    jstring out = panel_request(env, "POST", path, body ? body : "{}");
    free(body);
    return out;
}

JNIEXPORT jboolean JNICALL Java_app_SecureNativeApi_nativeInitialize(JNIEnv *env, jobject self, jobject context) {
    return JNI_TRUE;
}

/* The licence server stand-in always refuses, so the app is always blocked. */
JNIEXPORT jboolean JNICALL Java_app_SecureNativeApi_nativeIsBlocked(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_app_SecureNativeApi_nativeBlockApp(JNIEnv *env, jobject self, jstring reason) {
    char *r = to_utf8(env, reason);
    pthread_mutex_lock(&block_lock);
    free(block_reason);
    block_reason = r;
    pthread_mutex_unlock(&block_lock);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativeGetBlockReason(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&block_lock);
    const char *r = block_reason != NULL && *block_reason ? block_reason : DEFAULT_BLOCK_REASON;
    jstring out = from_utf8(env, r, strlen(r));
    pthread_mutex_unlock(&block_lock);
    return out;
}

/* The panel host from the setting, or "" when none is set. */
JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativeGetAllowedDomain(JNIEnv *env, jobject self) {
    char *url = panel_url(env);
    char host[256] = "", port[16], base[512];
    if (url != NULL && parse_url(url, host, sizeof host, port, sizeof port, base, sizeof base) != 0) host[0] = 0;
    free(url);
    return from_utf8(env, host, strlen(host));
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformBrandingRequest(JNIEnv *env, jobject self,
                                                                                jstring panel) {
    const char *names[] = {"panel_url"};
    jstring values[] = {panel};
    return query_request(env, "GET", "/branding", 1, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformSportsMatchesRequest(JNIEnv *env, jobject self,
                                                                                     jstring date) {
    const char *names[] = {"date"};
    jstring values[] = {date};
    return query_request(env, "GET", "/sports_matches", 1, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformNotificationsRequest(JNIEnv *env, jobject self,
                                                                                     jstring mac, jlong expiry,
                                                                                     jstring trial) {
    char path[64];
    snprintf(path, sizeof path, "/notifications?expiry_ts=%lld", (long long) expiry);
    const char *names[] = {"mac", "is_trial"};
    jstring values[] = {mac, trial};
    return query_request(env, "GET", path, 2, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformFavoritesBackupSave(JNIEnv *env, jobject self,
                                                                                    jstring key, jstring json) {
    char *body = to_utf8(env, json);
    const char *names[] = {"user_key"};
    jstring values[] = {key};
    jstring out = query_request(env, "POST", "/favorites_backup", 1, names, values, body ? body : "[]");
    free(body);
    return out;
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformFavoritesBackupGet(JNIEnv *env, jobject self,
                                                                                   jstring key) {
    const char *names[] = {"user_key"};
    jstring values[] = {key};
    return query_request(env, "GET", "/favorites_backup", 1, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformFavoritesBackupSearchByUser(
    JNIEnv *env, jobject self, jstring username, jstring server, jstring exclude_mac) {
    const char *names[] = {"username", "server_url", "exclude_mac"};
    jstring values[] = {username, server, exclude_mac};
    return query_request(env, "GET", "/favorites_backup/search", 3, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformCrashReport(JNIEnv *env, jobject self, jstring json) {
    return json_request(env, "/crash_report", json);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformAppUpdateRequest(JNIEnv *env, jobject self) {
    return panel_request(env, "GET", "/app_update", NULL);
}

/* Register and reconcile (a body with "action":"reconcile") share this path. */
JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformDeviceProvisionRegister(JNIEnv *env, jobject self,
                                                                                        jstring json) {
    return json_request(env, "/device_provision", json);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformDeviceProvisionGet(JNIEnv *env, jobject self,
                                                                                   jstring mac) {
    const char *names[] = {"mac"};
    jstring values[] = {mac};
    return query_request(env, "GET", "/device_provision", 1, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformDeviceProvisionDelete(JNIEnv *env, jobject self,
                                                                                      jstring json) {
    return json_request(env, "/device_provision/delete", json);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformVpnRequestByDevice(JNIEnv *env, jobject self,
                                                                                   jstring device) {
    const char *names[] = {"device_id"};
    jstring values[] = {device};
    return query_request(env, "GET", "/vpn", 1, names, values, NULL);
}

JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformVpnReleaseByDevice(JNIEnv *env, jobject self,
                                                                                   jstring device) {
    const char *names[] = {"device_id"};
    jstring values[] = {device};
    return query_request(env, "POST", "/vpn/release", 1, names, values, "{}");
}

/* Sends the app's package name to the panel's challenge path and returns its answer. */
JNIEXPORT jstring JNICALL Java_app_SecureNativeApi_nativePerformServerChallenge(JNIEnv *env, jobject self,
                                                                                jobject context) {
    jstring package = NULL;
    if (context != NULL) {
        jclass cls = (*env)->GetObjectClass(env, context);
        jmethodID get_package = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
        if (get_package != NULL) package = (jstring) (*env)->CallObjectMethod(env, context, get_package);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            package = NULL;
        }
    }
    const char *names[] = {"package"};
    jstring values[] = {package};
    return query_request(env, "POST", "/challenge", 1, names, values, "{}");
}
