/*
 * Emits one row per input record with two string columns, username and idtoken, both read from the
 * local properties of the current Spark task. The input values are ignored: initialize declares
 * the two-column output schema, and process builds the row through createResult and forwards it.
 */
package com.weldania.sessionData

import java.util
import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory, StructObjectInspector}
import org.apache.spark.TaskContext

class AuthSessionData extends GenericUDTF {

  /**
   * These keys serve both as the output column names in initialize and as the task property keys
   * in createResult, so renaming one changes both.
   */
  val usernameSessionKey = "username"
  val idTokenSessionKey = "idtoken"

  @throws[HiveException]
  override def close(): Unit = {}

  @throws[UDFArgumentException]
  override def initialize(args: Array[ObjectInspector]): StructObjectInspector = {
    val fieldNames = new util.ArrayList[String]
    val fieldType = new util.ArrayList[ObjectInspector]

    fieldNames.add(usernameSessionKey)
    fieldType.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector)

    fieldNames.add(idTokenSessionKey)
    fieldType.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector)

    ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldType)
  }

  @throws[HiveException]
  override def process(record: Array[Object]): Unit = {
    val results = createResult()
    val it = results.iterator
    // The list always holds exactly one row, so each input record yields one output row.
    while ( it.hasNext ) {
      val r = it.next()
      forward(r)
    }
  }

  def createResult(): util.ArrayList[Array[Object]] = {
    val result = new util.ArrayList[Array[Object]]

    val userName = getProperty( usernameSessionKey )
    val token = getProperty( idTokenSessionKey )

    // The value order must match the field order declared in initialize: username first, then
    // idtoken.
    result.add( Array[Object](userName, token) )
    result
  }

  // Reads a local property of the running Spark task; outside a task the literal "NULL" is returned
  def getProperty(key: String): String = {
    if (TaskContext.get() != null) {
      return TaskContext.get().getLocalProperty( key )
    } else {
      return "NULL"
    }
  }
}
