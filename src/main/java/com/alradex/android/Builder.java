package com.alradex.android;

/**
 * Builder 패턴을 위한 인터페이스
 * @param <T> Builder 를 통해 사용할 객체
 */
public interface Builder<T> {
    /**
     * Each call returns the object made from the builder's current settings.
     */
    T build();
}
