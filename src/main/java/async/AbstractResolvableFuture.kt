package async

import futures.AbstractFuture

/** A future that its producer resolves with set() or setException(). */
abstract class AbstractResolvableFuture : AbstractFuture()
