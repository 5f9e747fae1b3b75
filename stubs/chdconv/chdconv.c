/*
 * Stand-in for the native chdconv library (com.lanvevia.Chd.convert). No served package decodes
 * CHD for Java and Debian has no libchdr, so this small JNI library hands the work on to Debian's
 * `chdman extractcd` (package mame-tools): it writes the raw image to binPath, reports chdman's
 * percentage through progress.update(int), and returns 0 on success, non-zero on failure.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

JNIEXPORT jint JNICALL
Java_com_lanvevia_Chd_convert(JNIEnv *env, jclass cls, jstring chdPath, jstring binPath, jobject progress) {
    const char *chd = (*env)->GetStringUTFChars(env, chdPath, NULL);
    const char *bin = (*env)->GetStringUTFChars(env, binPath, NULL);
    char cue[4096];
    snprintf(cue, sizeof cue, "%s.cue", bin);
    jmethodID update = NULL;
    if (progress != NULL) {
        update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress), "update", "(I)V");
        if (update == NULL) (*env)->ExceptionClear(env);
    }
    int fd[2];
    int status = -1;
    if (pipe(fd) == 0) {
        pid_t pid = fork();
        if (pid == 0) {
            dup2(fd[1], 1);
            dup2(fd[1], 2);
            close(fd[0]);
            execlp("chdman", "chdman", "extractcd", "-f", "-i", chd, "-o", cue, "-ob", bin, (char *) NULL);
            _exit(127);
        }
        close(fd[1]);
        /* chdman prints "Extracting, 42.7% complete..." lines ending in \r. */
        char buf[512], num[16];
        int n, len = 0, last = -1;
        while ((n = read(fd[0], buf, sizeof buf)) > 0) {
            for (int i = 0; i < n; i++) {
                char c = buf[i];
                if ((c >= '0' && c <= '9') || c == '.') {
                    if (len < (int) sizeof num - 1) num[len++] = c;
                    continue;
                }
                if (c == '%' && len > 0 && update != NULL) {
                    num[len] = 0;
                    int pct = (int) atof(num);
                    if (pct != last && pct >= 0 && pct <= 100) {
                        last = pct;
                        (*env)->CallVoidMethod(env, progress, update, pct);
                        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
                    }
                }
                len = 0;
            }
        }
        close(fd[0]);
        if (pid > 0 && waitpid(pid, &status, 0) == pid) {
            status = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
        } else {
            status = -1;
        }
        /* chdman ends with "Extraction complete" rather than 100%. */
        if (status == 0 && update != NULL && last != 100) {
            (*env)->CallVoidMethod(env, progress, update, 100);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        }
    }
    unlink(cue);
    (*env)->ReleaseStringUTFChars(env, chdPath, chd);
    (*env)->ReleaseStringUTFChars(env, binPath, bin);
    return status;
}
