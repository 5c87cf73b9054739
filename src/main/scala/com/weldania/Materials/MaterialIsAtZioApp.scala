package com.weldania.Materials

import com.weldania.CustomZLayerConfigs.{CustomAuthLayerConfig, CustomGraphql}
import com.garnercorp.lighthouse.graphql.schema.materials.queries.MaterialFilter
import com.weldania.CustomZLayerConfigs.CustomGraphql.GraphQLClientMaker
import com.garnercorp.lighthouse.services.logistics.materials.MaterialService
import zio.Runtime.default.unsafeRun

object MaterialIsAtZioApp {

  def getTest(id:String) = {
    // Configs build the client, which builds MaterialService; the context layer is added alongside
    // because fetchMaterials needs both.
    val myZioProgramLayer =
      ((CustomAuthLayerConfig.lighthouseConfigLayer2 ++ CustomAuthLayerConfig.auth0ConfigLayer2) >>>
        GraphQLClientMaker.live >>> MaterialService.live) ++
        CustomGraphql.graphQlContextLayer2

    // Blocks until done, and a failure is thrown here.
    val materials = unsafeRun(MyZIOTest.fetchMaterials(MaterialFilter().withMaterialId(id)).provideLayer(myZioProgramLayer))

    // description of the first material found, or null (SQL NULL) when none matches
    materials.headOption.map(_.description).orNull
  }

}
