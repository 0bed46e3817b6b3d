package ashy.earl.common.app

import ashy.earl.common.task.MessageLoop

/**
 * 名为"ddd"的[MessageLoop]，首次访问时创建
 */
val App.dddLoop by lazy { MessageLoop.prepare("ddd") }
