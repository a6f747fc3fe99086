// Stand-in for the Yigo platform's AbstractMetaObject: base class of every meta object read from a solution.
package com.vellelia.yigo.meta.base;

public abstract class AbstractMetaObject {
}
