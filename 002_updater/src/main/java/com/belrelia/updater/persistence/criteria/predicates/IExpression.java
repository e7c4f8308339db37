/*
 * Contract that turns a criteria builder and a query root into one JPA predicate for entities of
 * type T.
 */
package com.belrelia.updater.persistence.criteria.predicates;

import com.belrelia.updater.domain.Pojo;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public interface IExpression<T extends Pojo>
{

  public Predicate expression(CriteriaBuilder cb, Root<T> rt);

}
