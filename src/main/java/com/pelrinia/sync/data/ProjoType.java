package com.pelrinia.sync.data;

public enum ProjoType {
	DATA
}
