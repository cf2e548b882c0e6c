/*
 * Groups stateless one-line forwarding helpers. One builds a RadialGradient straight from its
 * arguments, and three overloads each call get on a cache object with a class, returning the
 * result as Any?.
 */
package okio

import android.graphics.RadialGradient
import android.graphics.Shader
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import kotlinx.serialization.internal.`ClassValueCache$initClassValue$1`
import kotlinx.serialization.internal.`ClassValueParametrizedCache$initClassValue$1`

internal object NioSystemFileSystemApiModelOutline0 {
    /**
     * Colors come as a LongArray and stops may be null; all arguments pass to the constructor
     * unchanged, so any checks on them happen there.
     */
    fun createRadialGradient(
        startX: Float,
        startY: Float,
        startRadius: Float,
        endX: Float,
        endY: Float,
        endRadius: Float,
        colors: LongArray,
        stops: FloatArray?,
        tileMode: Shader.TileMode
    ): RadialGradient = RadialGradient(startX, startY, startRadius, endX, endY, endRadius, colors, stops, tileMode)
    fun getClassValueCached(classValue: `ClassValueCtorCache$cache$1`, jClass: Class<*>): Any? = classValue.get(jClass)
    /**
     * Unlike the other two overloads, this one accepts a null class and hands it to get as is.
     */
    fun getClassValueCached(classValue: `ClassValueParametrizedCache$initClassValue$1`, jClass: Class<*>?): Any? = classValue.get(
        jClass
    )
    fun getClassValueCached(classValue: `ClassValueCache$initClassValue$1`, jClass: Class<*>): Any? = classValue.get(jClass)
}
