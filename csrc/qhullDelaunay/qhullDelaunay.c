/*
 * JNI side of syroLin.QHullDelaunay: the Delaunay triangulation of a set of points through the
 * reentrant Qhull library (Debian's libqhull-dev). Build:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libqhulldelaunay.so qhullDelaunay.c -lqhull_r
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#include "libqhull_r/qhull_ra.h"

/*
 * points: n rows of dimension d. Returns int[m][d+1], one row a simplex, each value the 0-based
 * index of an input point; upper-Delaunay facets are left out. A qhull failure throws a
 * RuntimeException naming qhull's exit code.
 */
JNIEXPORT jobjectArray JNICALL Java_syroLin_QHullDelaunay_qHullTriangulate
		(JNIEnv *env, jclass cls, jobjectArray points, jboolean doInputScale) {

	int n = (*env)->GetArrayLength(env, points);
	int d = 0;
	if (n > 0) {
		jdoubleArray row = (jdoubleArray) (*env)->GetObjectArrayElement(env, points, 0);
		d = (*env)->GetArrayLength(env, row);
		(*env)->DeleteLocalRef(env, row);
	}

	coordT *coords = (coordT *) malloc((size_t) (n > 0 ? n : 1) * (d > 0 ? d : 1) * sizeof(coordT));
	for (int i = 0; i < n; i++) {
		jdoubleArray row = (jdoubleArray) (*env)->GetObjectArrayElement(env, points, i);
		(*env)->GetDoubleArrayRegion(env, row, 0, d, coords + (size_t) i * d);
		(*env)->DeleteLocalRef(env, row);
	}
	if ((*env)->ExceptionCheck(env)) {
		free(coords);
		return NULL;
	}

	char flags[64];
	snprintf(flags, sizeof(flags), "qhull d Qt Qbb Qc Qz%s", doInputScale ? " QbB" : "");

	qhT qh_qh;
	qhT *qh = &qh_qh;
	qh_zero(qh, stderr);
	int exitcode = qh_new_qhull(qh, d, n, coords, False, flags, NULL, stderr);

	jobjectArray result = NULL;
	if (exitcode == 0) {
		facetT *facet;
		vertexT *vertex, **vertexp;
		int m = 0;
		FORALLfacets {
			if (!facet->upperdelaunay)
				m++;
		}
		jclass intArrayClass = (*env)->FindClass(env, "[I");
		result = (*env)->NewObjectArray(env, m, intArrayClass, NULL);
		jint idx[d + 1];
		int k = 0;
		FORALLfacets {
			if (result == NULL)
				break;  /* an OutOfMemoryError is pending */
			if (facet->upperdelaunay)
				continue;
			int j = 0;
			FOREACHvertex_(facet->vertices) {
				if (j <= d)
					idx[j++] = qh_pointid(qh, vertex->point);
			}
			jintArray row = (*env)->NewIntArray(env, d + 1);
			if (row == NULL)
				break;  /* an OutOfMemoryError is pending */
			(*env)->SetIntArrayRegion(env, row, 0, d + 1, idx);
			(*env)->SetObjectArrayElement(env, result, k++, row);
			(*env)->DeleteLocalRef(env, row);
		}
	}

	int curlong, totlong;
	qh_freeqhull(qh, !qh_ALL);
	qh_memfreeshort(qh, &curlong, &totlong);
	free(coords);

	if (exitcode != 0) {
		char message[80];
		snprintf(message, sizeof(message), "qhull failed with exit code %d", exitcode);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
		return NULL;
	}
	return result;
}
