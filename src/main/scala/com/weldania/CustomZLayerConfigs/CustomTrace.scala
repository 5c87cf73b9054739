/*
 * Builds a Trace from a fresh random UUID and the configured Auth0 client id, and offers it as a
 * layer. traceLayer2 merges the Auth0 config layer with the live UUID service and feeds both into
 * makeTrace. Code needing TraceContext then reads the Trace back through trace.
 */
package com.weldania.CustomZLayerConfigs

import com.garnercorp.lighthouse.security.auth0.Auth0Configuration
import com.garnercorp.lighthouse.services.environment.uuid.UUIDService
import com.garnercorp.logging.Trace
import zio._
import zio.config.getConfig
package object CustomTrace {
  import CustomAuthLayerConfig._
  type TraceContext = Has[Trace]

  def trace: URIO[TraceContext, Trace] = ZIO.service

  def makeTrace: URIO[UUIDService with Has[Auth0Configuration.Config], Trace] =
    for {
      config <- getConfig[Auth0Configuration.Config]
      uuid <- UUIDService.randomUUID
      // The same UUID string fills both of the first two fields, so each built Trace carries one
      // new id.
      trace = Trace(uuid.show, uuid.show, "", config.clientId)
    } yield trace

  val traceLayer2 = (
    auth0ConfigLayer2
      ++
        UUIDService.live
    ) >>> ZLayer.fromFunctionM { uuidService: UUIDService with Has[Auth0Configuration.Config] =>
    makeTrace.provide(uuidService)
  }
}
