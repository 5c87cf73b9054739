/*
 * Queries materials by filter through the MaterialService taken from the environment and yields
 * the matches as a vector, with failures left in the Errors channel.
 */
package com.weldania.Materials
import com.garnercorp.gats.Errors
import com.garnercorp.lighthouse.graphql.GraphQLClient
import com.garnercorp.lighthouse.graphql.schema.materials.MaterialResource
import com.garnercorp.lighthouse.graphql.schema.materials.queries.MaterialFilter
import com.garnercorp.lighthouse.services.logistics.materials.MaterialService
import zio.ZIO

object MyZIOTest {

  def fetchMaterials(filter: MaterialFilter
                    ): ZIO[MaterialService with GraphQLClient.GraphQLContext, Errors, Vector[MaterialResource]] =
    // Nothing runs until the caller provides a layer that supplies the service.
    ZIO.environment[MaterialService].map(_.get).flatMap { service =>
      service.fetchMaterials(filter).map(_.values)
    }

}
