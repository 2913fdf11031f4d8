/*
 * Mapped superclass that gives each entity a database-generated id and insert and update times set
 * by JPA lifecycle callbacks.
 */
package org.daltenia.common.domain;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;

import java.util.Date;

/**
 * Base of every entity: a generated id and the times of its insert and last update.
 */
@MappedSuperclass
public abstract class AbstractEntity {

  /**
   * IDENTITY leaves the id null until the insert runs, and a null id is what makes save insert a
   * new row.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Left out of update statements, so the insert time is never overwritten.
   */
  @Column(updatable = false)
  private Date createdAt;

  private Date updatedAt;

  @PrePersist
  protected void onInsert() {
    createdAt = new Date();
    // Both times share one instance on insert.
    updatedAt = createdAt;
  }

  @PreUpdate
  protected void onUpdate() {
    updatedAt = new Date();
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }
}
