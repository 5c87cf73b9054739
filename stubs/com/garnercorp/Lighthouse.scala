// Stand-in for the Lighthouse client library (com.garnercorp), served by no registry here: only
// the members that the project calls. Auth0Api.defaultAuthApi stands in for the Auth0 sign-in
// service and issues tokens without a network.
package com.garnercorp

import java.util.UUID
import com.fasterxml.jackson.databind.JsonNode
import zio.{Has, Ref, UIO, ULayer, URIO, ZIO, ZLayer}
import zio.blocking.{Blocking, effectBlocking}
import zio.config.{ConfigDescriptor, ReadError, ZConfig}
import zio.config.ConfigDescriptor.{nested, string}
import zio.system.System
import scala.collection.JavaConverters._

package gats { case class Errors(message: String) }

package logging { case class Trace(traceSessionId: String, traceId: String, parentSpanId: String, clientId: String) }

package lighthouse {
  package http { object AdditionalHeaders { case class Headers(values: Map[String, String]) } }

  package identification {
    object IdentityContext {
      sealed trait Context
      case object NullIdentity extends Context
    }
  }

  package graphql {
    import gats.Errors

    object GraphQLClient {
      type GraphQLContext = Has[http.AdditionalHeaders.Headers] with Has[identification.IdentityContext.Context] with Blocking

      /** Runs one query with its variables and answers the reply's data. */
      trait Service { def query(query: String, variables: Map[String, Any]): ZIO[GraphQLContext, Errors, JsonNode] }
    }

    package drunk {
      trait DrunkGraphQLClient { self: security.auth0.Auth0Authenticator =>
        val drunkClient: com.github.jarlakxen.drunk.GraphQLClient.Service

        def graphQLClient: GraphQLClient.Service = (query, variables) =>
          for {
            token   <- accessToken
            headers <- ZIO.service[http.AdditionalHeaders.Headers]
            reply   <- effectBlocking(drunkClient.query(query, variables, headers.values + ("Authorization" -> s"Bearer $token")))
                         .mapError(e => Errors(e.toString))
            data    <- reply match {
                         case (200, json) if !json.has("errors") => ZIO.succeed(json.get("data"))
                         case (status, json) => ZIO.fail(Errors(s"HTTP $status: $json"))
                       }
          } yield data
      }
    }

    package schema.materials {
      case class MaterialResource(materialId: String, description: String)

      package queries {
        case class MaterialFilter(materialId: Option[String] = None) {
          def withMaterialId(id: String): MaterialFilter = copy(materialId = Some(id))
        }
      }
    }
  }

  package security.auth0 {
    object Auth0Configuration {
      case class Config(clientId: String)
      val descriptor: ConfigDescriptor[Config] = nested("auth0")(string("clientId"))(Config.apply, Config.unapply)
    }

    object Auth0Api {
      trait Service { def token: UIO[String] }

      def defaultAuthApi(config: Auth0Configuration.Config): Service =
        new Service { def token = UIO(s"${config.clientId}.${UUID.randomUUID}") }

      trait Live {
        val authApi: Service
        val auth0Configuration: Auth0Configuration.Config
      }
    }

    trait Auth0Authenticator { self: Auth0Api.Live =>
      val tokenCache: Ref[Option[String]]

      def accessToken: UIO[String] = tokenCache.get.flatMap {
        case Some(token) => UIO(token)
        case None        => authApi.token.tap(token => tokenCache.set(Some(token)))
      }
    }
  }

  package services {
    package environment {
      package object config {
        val lighthouseConfigLayer: ZLayer[System, ReadError[String], Has[LighthouseConfig]] =
          ZConfig.fromSystemProperties(nested("lighthouse")(string("url"))(LighthouseConfig.apply, LighthouseConfig.unapply), Some('.'))
      }
      package config { case class LighthouseConfig(url: String) }

      package object uuid {
        type UUIDService = Has[UUIDService.Service]

        object UUIDService {
          case class Value(uuid: UUID) { def show: String = uuid.toString }
          trait Service { def randomUUID: UIO[Value] }

          val live: ULayer[UUIDService] = ZLayer.succeed[Service](new Service { def randomUUID = UIO(Value(UUID.randomUUID)) })
          def randomUUID: URIO[UUIDService, Value] = ZIO.accessM(_.get.randomUUID)
        }
      }
    }

    package logistics {
      import graphql.GraphQLClient
      import graphql.schema.materials.MaterialResource
      import graphql.schema.materials.queries.MaterialFilter

      package object materials {
        type MaterialService = Has[MaterialService.Service]

        object MaterialService {
          case class Materials(values: Vector[MaterialResource])

          trait Service { def fetchMaterials(filter: MaterialFilter): ZIO[GraphQLClient.GraphQLContext, gats.Errors, Materials] }

          private val query = "query($filter: MaterialFilter) { materials(filter: $filter) { values { materialId description } } }"

          val live: ZLayer[Has[GraphQLClient.Service], Nothing, MaterialService] =
            ZLayer.fromService[GraphQLClient.Service, Service](client => filter =>
              client.query(query, Map("filter" -> Map("materialId" -> filter.materialId))).map { data =>
                Materials(data.at("/materials/values").elements.asScala.toVector
                  .map(m => MaterialResource(m.get("materialId").asText, m.get("description").asText)))
              })
        }
      }
    }
  }
}
