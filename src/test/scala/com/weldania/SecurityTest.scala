package com.weldania

import java.net.ServerSocket
import java.util.UUID
import com.garnercorp.lighthouse.LighthouseApiStandIn
import com.garnercorp.lighthouse.http.AdditionalHeaders
import com.weldania.CustomZLayerConfigs.CustomGraphql
import com.weldania.Materials.MaterialIsAtZioApp
import com.weldania.sessionData.AuthSessionData
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertNotEquals, assertNull}
import org.junit.{AfterClass, BeforeClass, Test}
import zio.{Ref, ZIO}
import zio.Runtime.default.unsafeRun

class SecurityTest {
  import SecurityTest.spark

  /**
   * LATERAL VIEW calls the function once per VALUES row, so each generated row appears twice, with
   * its fields joined by '|'.
   */
  private def overTwoRows(function: String, className: String): Seq[String] = {
    spark.sql(s"CREATE TEMPORARY FUNCTION $function AS '$className'")
    spark.sql(s"SELECT t.* FROM VALUES (1), (2) AS v(x) LATERAL VIEW $function() t").collect().map(_.mkString("|")).toSeq
  }

  @Test def authSessionDataGivesTheTaskPropertiesOnEachRow(): Unit = {
    // Local properties set on this thread travel with the tasks it submits, so the function can
    // read them inside its task.
    spark.sparkContext.setLocalProperty("username", "alice")
    spark.sparkContext.setLocalProperty("idtoken", "token-1")
    assertEquals(Seq.fill(2)("alice|token-1"), overTwoRows("auth_session_data", "com.weldania.sessionData.AuthSessionData"))
  }

  @Test def authSessionDataOutsideATaskGivesNull(): Unit =
    // Outside a task both fields must be the text NULL, not null values.
    assertEquals(Seq("NULL", "NULL"), new AuthSessionData().createResult().get(0).toSeq)

  @Test def materialIsAtGivesTheDescriptionOfMaterial1234(): Unit =
    assertEquals(Seq.fill(2)("Steel plate S355, 10 mm|hello"), overTwoRows("material_is_at", "com.weldania.Materials.MaterialIsAt"))

  @Test def getTestOfAnUnknownMaterialGivesNull(): Unit =
    assertNull(MaterialIsAtZioApp.getTest("0000"))

  @Test def contextHeadersCarryAFreshTraceSessionId(): Unit = {
    val ids = Seq.fill(2)(unsafeRun(ZIO.service[AdditionalHeaders.Headers].provideLayer(CustomGraphql.graphQlContextLayer2)).values("X-Trace-Session-Id"))
    // UUID.fromString throws on text that is not a UUID; the inequality shows that each provision
    // of the layer makes a new id.
    ids.foreach(UUID.fromString)
    assertNotEquals(ids(0), ids(1))
  }

  @Test def retryScheduleRunsAFailingQueryFourTimes(): Unit = {
    val runs = unsafeRun(for {
      count <- Ref.make(0)
      // The effect always fails, and either stops the last failure from failing unsafeRun; 4 is
      // the first try plus three retries.
      _     <- (count.update(_ + 1) *> ZIO.fail("down")).retry(CustomGraphql.retrySchedule).either
      n     <- count.get
    } yield n)
    assertEquals(4, runs)
  }
}

object SecurityTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    val port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    LighthouseApiStandIn.main(Array(port.toString, "stubs/materials.tsv"))
    System.setProperty("lighthouse.url", s"http://localhost:$port/graphql")
    System.setProperty("auth0.clientId", "test")
    spark = SparkSession.builder().master("local[1]").enableHiveSupport().getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
