/*
 * Adapts a no-argument lambda to KotlinClosure: execute calls it directly and toString describes
 * the lambda.
 */
package ashy.earl.common.task

import ashy.earl.common.closure.KotlinClosure

class LambdasClosure<R>(lambdas: () -> R)
    : KotlinClosure<R, () -> R>(lambdas) {

    override fun execute(): R {
        return mFunction()
    }

    override fun toString(): String {
        return funcToString(mFunction)
    }
}
