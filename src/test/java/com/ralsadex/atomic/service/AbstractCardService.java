package com.ralsadex.atomic.service;

/**
 * Test data: stands for the app SDK's AbstractCardService, whose direct subclasses get the onClickCard check.
 */
public abstract class AbstractCardService {
}
