/*
 * Empty class with no members or behaviour.
 */
package com.dorronor.codecmpeg.test;

public class RunTest {

}
