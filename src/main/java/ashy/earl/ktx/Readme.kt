/*
 * Reads the dddLoop property of App and discards the value.
 */
package ashy.earl.ktx

import ashy.earl.common.app.App
import ashy.earl.common.app.dddLoop

fun test() {
    App.dddLoop

}
