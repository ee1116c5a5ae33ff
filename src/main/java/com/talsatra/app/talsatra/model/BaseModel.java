package com.talsatra.app.talsatra.model;

// Base class for other models of the application
public class BaseModel {
}
