package com.prinofen.factorycast.comm;

/** a diagnostic buffer record: this driver has no diagnostic buffer */
public class AlarmObject
{
}
