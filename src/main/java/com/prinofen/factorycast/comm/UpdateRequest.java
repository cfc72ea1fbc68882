package com.prinofen.factorycast.comm;

/**
 * A group of requests that a driver reads together (ClientHandler.createRequests, getRefs).
 */
public interface UpdateRequest
{
}
