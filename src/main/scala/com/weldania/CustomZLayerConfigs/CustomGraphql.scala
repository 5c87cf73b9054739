/*
 * Wires a GraphQL client, and the context its calls need, as ZIO layers. Lighthouse and Auth0
 * configs are read through config layers that need System. They feed GraphQLClientMaker, which
 * wraps a drunk HTTP client in an Auth0Authenticator-based GraphQLClient with its own token cache.
 * Separately, the trace layer supplies a session id that becomes a request header, and that header
 * is merged with an empty identity and Blocking into the call context.
 */
package com.weldania.CustomZLayerConfigs

import com.garnercorp.gats.Errors
import com.garnercorp.lighthouse.graphql.GraphQLClient
import com.garnercorp.lighthouse.graphql.drunk.DrunkGraphQLClient
import com.garnercorp.lighthouse.http.AdditionalHeaders
import com.garnercorp.lighthouse.identification.IdentityContext
import com.garnercorp.lighthouse.security.auth0.{Auth0Api, Auth0Authenticator, Auth0Configuration}
import com.garnercorp.lighthouse.services.environment.config.LighthouseConfig
import com.weldania.CustomZLayerConfigs.CustomTrace.TraceContext
import com.garnercorp.logging.Trace
import com.weldania.CustomZLayerConfigs.CustomAuthLayerConfig.auth0ConfigLayer2
import com.weldania.CustomZLayerConfigs.CustomTrace.traceLayer2
import zio.duration._
import zio.{Has, Ref, Schedule, ULayer, URIO, ZIO, ZLayer}
import zio.blocking.Blocking
import zio.system.System
import com.garnercorp.lighthouse.services.environment.config.lighthouseConfigLayer
import zio.config.getConfig

object CustomGraphql {

  /**
   * Retry configuration that will apply fibonacci backoff starting at 500 ms, and retry up to 3 times.
   */
  val retrySchedule: Schedule[zio.clock.Clock, Any, (zio.duration.Duration, Long)] =
    // The && continues only while both schedules continue, so the waits run 500, 500 and then 1000
    // ms before recurs(3) stops it.
    Schedule.fibonacci(500.milliseconds) && Schedule.recurs(3)

  /**
   * Convenient type for queries that will be retried
   */
  type QueryResultWithRetry[A] = ZIO[GraphQLClient.GraphQLContext with zio.clock.Clock, Errors, A]

  /**
   * Introduce service
   */
  type GraphQLClientService = Has[GraphQLClient.Service]

  val additionalHeadersLayer
  : ZLayer[Any, zio.config.ReadError[String], Has[AdditionalHeaders.Headers]] =
    // Builds the trace layer first and hands its Has[Trace] to additionalHeaders, so a ReadError
    // from the trace layer fails this whole layer.
    traceLayer2 >>> ZLayer.fromFunctionM((trace: Has[Trace]) => additionalHeaders.provide(trace))

  val identityContextLayer: ULayer[Has[IdentityContext.Context]] =
    ZLayer.succeed(IdentityContext.NullIdentity)

  val graphQlContextLayer2
  : ZLayer[Any, zio.config.ReadError[String], Has[AdditionalHeaders.Headers] with Has[
    IdentityContext.Context
  ] with Blocking] =
    // Only additionalHeadersLayer can fail here, because the identity layer and Blocking.live have
    // Nothing as their error type.
    additionalHeadersLayer ++ identityContextLayer ++ Blocking.live

  object GraphQLClientMaker {

    import cats.syntax.all._

    def makeGraphQLClient: ZIO[
      Has[LighthouseConfig] with Has[Auth0Configuration.Config],
      Nothing,
      GraphQLClient.Service
    ] =
      for {
        auth0Config     <- getConfig[Auth0Configuration.Config]
        lighthouseConfig<- getConfig[LighthouseConfig]
        // Each run of this effect makes a new token cache that starts empty, so separately built
        // clients never share tokens.
        tokenCache_     <- Ref.make(none[String])
        drunkClient_     = drunkClient(lighthouseConfig)
      } yield new DrunkGraphQLClient with Auth0Authenticator with Auth0Api.Live {
        override val drunkClient          = drunkClient_.graphQLClient
        override val tokenCache           = tokenCache_
        override val authApi              = Auth0Api.defaultAuthApi(auth0Config)
        override val auth0Configuration = auth0Config
      }.graphQLClient

    def drunkClient(config: LighthouseConfig): com.github.jarlakxen.drunk.GraphQLClient =
      new com.github.jarlakxen.drunk.GraphQLClient.Live with com.github.jarlakxen.drunk.backend.GraphQLBackend.Live {

        import java.net.URI

        import com.github.jarlakxen.drunk.{GraphQLClientOptions => ClientOpt, GraphQLConnectionOptions => ConnectionOpt}
        override val graphQLClientOptions        = ClientOpt.Default
        override val graphQLConnectionOptions = ConnectionOpt.Config(new URI(config.url), Map.empty)
      }

    val live: ZLayer[Has[LighthouseConfig] with Has[Auth0Configuration.Config], Nothing, GraphQLClientService] =
      makeGraphQLClient.toLayer
  }

  val graphQlClientLayer: ZLayer[System, zio.config.ReadError[String], GraphQLClientService] =
    // Since ++ binds tighter than >>>, the two config layers are merged first and then feed
    // GraphQLClientMaker.live, which builds one client per layer build.
    lighthouseConfigLayer ++ auth0ConfigLayer2 >>> GraphQLClientMaker.live

  def additionalHeaders: URIO[TraceContext, AdditionalHeaders.Headers] = {
    // Cannot fail, since it only reads the Trace from the environment, and the header map always
    // holds exactly one entry.
    ZIO.access[TraceContext](traceContext =>
      AdditionalHeaders.Headers(
        Map(
          "X-Trace-Session-Id" -> traceContext.get[Trace].traceSessionId
        )
      )
    )
  }
}
