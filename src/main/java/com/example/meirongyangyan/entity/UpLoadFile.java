/*
 * Serializable type with no fields and no behaviour of its own.
 */
package com.example.meirongyangyan.entity;

import java.io.Serializable;

public class UpLoadFile implements Serializable{
}
