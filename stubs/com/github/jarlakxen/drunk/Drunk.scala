// Stand-in for the drunk GraphQL client, served by no registry here: only the members that
// the project calls, sending each query as JSON over HTTP with java.net.http.
package com.github.jarlakxen.drunk

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.module.scala.DefaultScalaModule

case class GraphQLClientOptions(timeout: Duration)
object GraphQLClientOptions { val Default = GraphQLClientOptions(Duration.ofSeconds(30)) }

object GraphQLConnectionOptions { case class Config(uri: URI, headers: Map[String, String]) }

trait GraphQLClient { def graphQLClient: GraphQLClient.Service }

object GraphQLClient {
  /** Sends one query with its variables and extra headers; answers the HTTP status and the JSON reply. */
  trait Service { def query(query: String, variables: Map[String, Any], headers: Map[String, String]): (Int, JsonNode) }

  trait Live extends GraphQLClient with backend.GraphQLBackend {
    val graphQLClientOptions: GraphQLClientOptions
    val graphQLConnectionOptions: GraphQLConnectionOptions.Config
    private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

    def graphQLClient: Service = (query, variables, headers) => {
      val body = mapper.writeValueAsString(Map("query" -> query, "variables" -> variables))
      val (status, reply) = post(graphQLConnectionOptions.uri, body, graphQLConnectionOptions.headers ++ headers, graphQLClientOptions.timeout)
      (status, mapper.readTree(reply))
    }
  }
}

package backend {
  trait GraphQLBackend { def post(uri: URI, body: String, headers: Map[String, String], timeout: Duration): (Int, String) }

  object GraphQLBackend {
    trait Live extends GraphQLBackend {
      def post(uri: URI, body: String, headers: Map[String, String], timeout: Duration): (Int, String) = {
        val request = headers.foldLeft(HttpRequest.newBuilder(uri).timeout(timeout).header("Content-Type", "application/json")) {
          case (builder, (name, value)) => builder.header(name, value)
        }.POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        (response.statusCode(), response.body())
      }
    }
  }
}
