/*
 * Hive table-generating function whose output rows have two string columns, Material and IsAt,
 * declared in initialize. For each input row, process forwards every row built by
 * createResultTestZio and does not read the input values. That list currently holds one row: the
 * material 1234 description from Check1 and "hello".
 */
package com.weldania.Materials
import org.apache.hadoop.hive.ql.exec.UDFArgumentException
import org.apache.hadoop.hive.ql.metadata.HiveException
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory
import org.apache.hadoop.hive.serde2.objectinspector.{ObjectInspector, ObjectInspectorFactory, StructObjectInspector}
import java.util.ArrayList
class MaterialIsAt() extends GenericUDTF {

  @throws[HiveException]
  override def close(): Unit = {}

  @throws[UDFArgumentException]
  override def initialize(args: Array[ObjectInspector]): StructObjectInspector = {
    val fieldNames = new ArrayList[String]
    val fieldType = new ArrayList[ObjectInspector]
    fieldNames.add("Material")
    fieldType.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector)
    fieldNames.add("IsAt")
    fieldType.add(PrimitiveObjectInspectorFactory.javaStringObjectInspector)
    ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldType)
  }

  @throws[HiveException]
  override def process(record: Array[AnyRef]): Unit = {
    // A fresh list is built on every call, so each input record yields exactly one forwarded row.
    val results = createResultTestZio()
    val it = results.iterator
    while (it.hasNext) {
      val r = it.next
      forward(r)
    }
  }

  def createResultTestZio(): java.util.ArrayList[Array[String]] = {
    val result = new java.util.ArrayList[Array[String]]
    // The array order must match the field order in initialize: index 0 fills Material and index 1
    // fills IsAt.
    result.add(Array[String](Check1.material1234Description, "hello"))
    result
  }

}
