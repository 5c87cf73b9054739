/*
 * Supplies the description for material 1234 by delegating to MaterialIsAtZioApp.getTest.
 */
package com.weldania.Materials

object Check1 {
  def material1234Description: String ={
   MaterialIsAtZioApp.getTest("1234")
  }

}
