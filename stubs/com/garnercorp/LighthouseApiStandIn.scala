// Stand-in for the Lighthouse API server, which can't be had here: answers the materials query
// from a tab-separated data file (materialId, description), filtered by the filter's materialId.
// Start: LighthouseApiStandIn <port> <data file>; it listens on loopback only.
package com.garnercorp.lighthouse

import java.net.{InetAddress, InetSocketAddress}
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.sun.net.httpserver.HttpServer
import scala.io.Source

object LighthouseApiStandIn {
  def main(args: Array[String]): Unit = {
    val source = Source.fromFile(args(1))
    val rows = try source.getLines.map(_.split("\t", 2)).toVector finally source.close()
    val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, args(0).toInt), 0)
    server.createContext("/", exchange => {
      val authorization = Option(exchange.getRequestHeaders.getFirst("Authorization")).getOrElse("")
      if (!authorization.startsWith("Bearer ")) exchange.sendResponseHeaders(401, -1)
      else {
        val id = mapper.readTree(exchange.getRequestBody).at("/variables/filter/materialId").asText("")
        val values = rows.collect { case Array(materialId, description) if id.isEmpty || id == materialId =>
          Map("materialId" -> materialId, "description" -> description)
        }
        val reply = mapper.writeValueAsBytes(Map("data" -> Map("materials" -> Map("values" -> values))))
        exchange.getResponseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, reply.length)
        exchange.getResponseBody.write(reply)
      }
      exchange.close()
    })
    server.start()
  }
}
