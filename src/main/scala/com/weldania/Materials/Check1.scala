package com.weldania.Materials

object Check1 {
  def cehck123: String ={
   // The argument is fixed, so every call repeats the same getTest lookup.
   var c = MaterialIsAtZioApp.getTest("1234")
    c
  }

}
