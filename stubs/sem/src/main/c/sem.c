/*
 * Stand-in for the native library "sem": the host's side of the service controller that runs the
 * platform, as 022 (com.ibm.pvc.wct.mgmtservice.com) calls it. The semaphores are POSIX named
 * semaphores named after the platform's process id, which the controller that launched it knows:
 * /pvc.wct.start.<pid> (posted once the agent service is there; its count is read without taking it)
 * and /pvc.wct.stopping.<pid> (posted as bundles stop). A controller creates them at 0 before the
 * platform runs and removes them when it is done; one that this library had to create itself is
 * removed again when the process ends.
 */
#include <errno.h>
#include <fcntl.h>
#include <semaphore.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <jni.h>

static const char *kinds[2] = { "start", "stopping" };
static char names[2][64];
static sem_t *sems[2];
static int created[2];

static void unlink_created(void)
{
    int i;
    for (i = 0; i < 2; i++)
        if (created[i]) sem_unlink(names[i]);
}

/* The semaphore of a kind, opened once; or NULL with an Exception thrown. */
static sem_t *open_sem(JNIEnv *env, int kind)
{
    if (sems[kind] == NULL) {
        sem_t *s;
        snprintf(names[kind], sizeof names[kind], "/pvc.wct.%s.%ld", kinds[kind], (long) getpid());
        s = sem_open(names[kind], O_CREAT | O_EXCL, 0600, 0);
        if (s != SEM_FAILED) {
            if (!created[0] && !created[1]) atexit(unlink_created);
            created[kind] = 1;
        } else if (errno == EEXIST) {
            s = sem_open(names[kind], 0);
        }
        if (s == SEM_FAILED) {
            char msg[128];
            snprintf(msg, sizeof msg, "sem_open %s: %s", names[kind], strerror(errno));
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
            return NULL;
        }
        sems[kind] = s;
    }
    return sems[kind];
}

static jint post(JNIEnv *env, int kind)
{
    sem_t *s = open_sem(env, kind);
    return (s == NULL) ? -1 : sem_post(s);
}

JNIEXPORT jint JNICALL Java_com_ibm_pvc_wct_mgmtservice_com_StartSem_getStartSemValue(JNIEnv *env, jobject self)
{
    sem_t *s = open_sem(env, 0);
    int value = -1;
    if (s != NULL) sem_getvalue(s, &value);
    return value;
}

JNIEXPORT jint JNICALL Java_com_ibm_pvc_wct_mgmtservice_com_StartSem_signalStartSem(JNIEnv *env, jobject self)
{
    return post(env, 0);
}

JNIEXPORT jint JNICALL Java_com_ibm_pvc_wct_mgmtservice_com_StoppingSem_signalStoppingSem(JNIEnv *env, jobject self)
{
    return post(env, 1);
}
